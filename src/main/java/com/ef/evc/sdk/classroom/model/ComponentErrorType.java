/*
 * Passed to a component callback's onError; WhiteboardComponent sends LoadStateFailure when its
 * state request fails.
 */
package com.ef.evc.sdk.classroom.model;

/**
 * Why a component failed: the class ended or the user was kicked off (server codes), or a step of
 * the sync channel or the state load failed.
 */
public enum ComponentErrorType {
    ClassEnd,
    KickOff,
    ConnectFailure,
    SubscribeFailure,
    BindFailure,
    StreamFailure,
    PublishFailure,
    LoadStateFailure
}

package com.ef.fmwrapper.controllers;

import fm.icelink.AecContext;

/**
 * Echo cancellation shared by the local and the remote media of one call.
 */
public class EfAecContext extends AecContext {
}

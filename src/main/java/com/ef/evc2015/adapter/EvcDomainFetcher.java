/*
 * Answers the classroom's domain lookups from the current User, so the result depends on whoever
 * is current at the time of the call.
 */
package com.ef.evc2015.adapter;

import com.ef.evc.classroom.handlers.IEvcDomainFetcher;
import com.ef.evc2015.user.User;

/**
 * Gives the classroom the EVC domain of a server code, from the current user's bootstrap.
 */
public class EvcDomainFetcher implements IEvcDomainFetcher {

    @Override
    public String getEvcDomain(String evcServerCode) {
        return User.getCurrentUser().getEvcDomain(evcServerCode);
    }
}

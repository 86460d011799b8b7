/*
 * Holds the participant ids of a conversation grouped by role, plus two combined arrays derived
 * from the role arrays. Each setParticipants call replaces one role's array and then rebuilds the
 * combined arrays, so they stay in step only when roles change through that method.
 * getUniqueParticipants merges every array into a set of distinct non-empty ids.
 */
package com.evdedex.api.response.model;

import android.text.TextUtils;

import com.evdedex.infra.log.Logger;

import java.util.ArrayList;
import java.util.HashSet;

public class Participants {

    public enum ParticipantRole {
        CONSUMER("CONSUMER"),
        ASSIGNED_AGENT("ASSIGNED_AGENT"),
        AGENT("AGENT"),
        MANAGER("MANAGER"),
        READER("READER"),
        CONTROLLER("CONTROLLER");
        private final static String TAG = ParticipantRole.class.getSimpleName();

        String value;

        ParticipantRole(String participantRole) {
            value = participantRole;
        }

        /**
         * Compares against the stored value ignoring case; with no match it logs an error and
         * returns null, so callers must check the result.
         */
        public static ParticipantRole fromValue(String role) {
            for (ParticipantRole rc : values()) {
                if (rc.value.equalsIgnoreCase(role)) {
                    return rc;
                }
            }
            Logger.error(TAG, "Unknown 'ParticipantRole' named: " + role);
            return null;
        }

        /**
         * Tries the exact constant name first, then falls back to a case-insensitive search, e.g.
         * "reader" gives READER; returns null if neither matches.
         */
        public static ParticipantRole fromName(String name) {
            try {
                return valueOf(name);
            } catch (IllegalArgumentException e) {
                for (ParticipantRole rc : values()) {
                    if (rc.name().equalsIgnoreCase(name)) {
                        return rc;
                    }
                }
            }

            return null;

        }
    }

    public String[] consumers;
    public String[] assignedAgents;
    public String[] managers;
    public String[] readers;
    public String[] controllers;
    public String[] agents;

    /**
     * Holds the assigned agents followed by otherParticipants; consumers are never included.
     */
    public String[] allParticipants;
    private String[] otherParticipants;

    /**
     * Every array starts empty rather than null, so rebuildCombined and getUniqueParticipants can
     * read all of them before any role is set.
     */
    public Participants() {
        this.consumers = new String[0];
        this.assignedAgents = new String[0];
        this.managers = new String[0];
        this.readers = new String[0];
        this.controllers = new String[0];
        this.agents = new String[0];
        this.allParticipants = new String[0];
        this.otherParticipants = new String[0];
    }

    public void setParticipants(String[] ids, ParticipantRole role) {
        switch (role) {
            case READER:
                // Stores the caller's array itself, so later changes to it show through here. The
                // combined arrays keep their old contents until the next setParticipants call.
                this.readers = ids;
                break;
            case MANAGER:
                this.managers = ids;
                break;
            case CONSUMER:
                this.consumers = ids;
                break;
            case CONTROLLER:
                this.controllers = ids;
                break;
            case ASSIGNED_AGENT:
                this.assignedAgents = ids;
                break;
            case AGENT:
                this.agents = ids;
                break;
        }
        rebuildCombined();
    }

    public void setParticipants(ArrayList<String> ids, ParticipantRole role) {
        setParticipants(ids.toArray(new String[0]), role);
    }

    /**
     * Joins managers, agents, readers and controllers in that order, then puts the assigned agents
     * in front. For example, managers {m1}, agents {a1}, controllers {c1} and assignedAgents {x}
     * give otherParticipants [m1, a1, c1] and allParticipants [x, m1, a1, c1].
     */
    private void rebuildCombined() {
        otherParticipants = new String[managers.length + agents.length + readers.length + controllers.length];
        System.arraycopy(managers, 0, otherParticipants, 0, managers.length);
        System.arraycopy(agents, 0, otherParticipants, managers.length, agents.length);
        System.arraycopy(readers, 0, otherParticipants, managers.length + agents.length, readers.length);
        System.arraycopy(controllers, 0, otherParticipants, managers.length + agents.length + readers.length, controllers.length);

        allParticipants = new String[assignedAgents.length + otherParticipants.length];
        System.arraycopy(assignedAgents, 0, allParticipants, 0, assignedAgents.length);
        System.arraycopy(otherParticipants, 0, allParticipants, assignedAgents.length, otherParticipants.length);
    }

    /**
     * Skips null and empty ids and drops ids repeated across roles; the order of the result comes
     * from a HashSet and is not defined.
     */
    public String[] getUniqueParticipants() {
        HashSet<String> uniqueParticipants = new HashSet<String>();
        ArrayList<String[]> rolesList = new ArrayList<>();
        rolesList.add(consumers);
        rolesList.add(assignedAgents);
        rolesList.add(agents);
        rolesList.add(managers);
        rolesList.add(readers);
        rolesList.add(controllers);
        rolesList.add(allParticipants);
        rolesList.add(otherParticipants);
        for (String[] roleList : rolesList) {
            for (String participantId : roleList) {
                if (!TextUtils.isEmpty(participantId)) {
                    uniqueParticipants.add(participantId);
                }
            }
        }
        return uniqueParticipants.toArray(new String[0]);
    }
}

/*
 * Applies incoming class service events to the application's current class, current user and
 * classmate list, and saves what changed. It also builds outgoing service-event JSON strings.
 * handleServiceEvent tests event kinds in a fixed order and acts only on the first that matches.
 * The generateServiceEvent overloads all funnel into one builder, while generateTyping builds its
 * own payload.
 */
package com.alvotra.classlife.services;

import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.entities.Chat;
import com.alvotra.classlife.entities.LifeServiceEntity;
import com.alvotra.classlife.entities.Master;
import com.alvotra.classlife.util.HLog;

import org.json.JSONException;
import org.json.JSONObject;

public class LifeService {
    /**
     * Returns the entity it was given; any exception while applying it is printed and swallowed,
     * so earlier steps of a partly applied event stay in effect.
     */
    public static LifeServiceEntity handleServiceEvent(ClassmateApplication app, LifeServiceEntity lfe) {
        try {
            // A kick removes the user named in the data, and a leave removes the sender.
            if (lfe.isKickUser()) {
                app.kickClassmate(lfe.getUserIdData());
            } else if (lfe.isLeaveKlass()) {
                app.kickClassmate(lfe.getSender());
            } else if (lfe.isChangeMaster()) {

                // Change of master: the data holds the new master's id, and the sender is handled
                // below as the previous master.
                app.getCurrClass().setMasterId(lfe.getUserIdData());
                app.setCurrClass(app.getCurrClass());
                Master m;
                if (lfe.getUserIdData().equals(app.getUser_2().getId())) {
                    app.getUser_2().setOwnerOfClass(true);
                    app.getUser_2().setOwnerOfClassFlag(true);
                    // The new master always gets mask 7 and isElder set, whether that is the
                    // current user or another classmate.
                    app.getUser_2().setAccessMask(7);
                    m = app.getClassMateById(app.getUser_2().getId());
                    if (m != null) {
                        m.isElder = true;
                        m.setAccessMask(7);
                    }
                } else {
                    if (app.getUser_2().isOwner()) {
                        // If the current user was owner but someone else became master, the user's
                        // mask drops to 6.
                        app.getUser_2().setAccessMask(6);
                    }
                    m = app.getClassMateById(lfe.getUserIdData());
                    if(m != null) {
                        m.isElder = true;
                        m.setAccessMask(7);
                        app.saveCurrentClassmates();
                    }
                }
                app.savingCurrentUser();
                // This runs after either branch, so if the sender is also the new master, that
                // classmate's mask goes from 7 back to 6.
                m = app.getClassMateById(lfe.getSender());
                if(m != null) {
                    m.setAccessMask(6);
                    app.saveCurrentClassmates();
                }
            } else if (lfe.isAccessMaskUpdated()) {
                Master m = app.getClassMateById(lfe.getUserIdData());
                HLog.i("LifeService", "Mask:" + lfe + " m:" + m);
                if (m != null) {
                    m.setAccessMask(lfe.getAccessMask());
                    // The current user's own mask is updated and saved only when the updated
                    // classmate is that user.
                    if(m.getId() != null && app.getUser_2()!= null)
                    if (app.getUser_2().getId().equals(m.getId())) {
                        app.getUser_2().setAccessMask(lfe.getAccessMask());
                        app.savingCurrentUser();
                    }
                    app.saveCurrentClassmates();
                }
            } else if (lfe.isBoardEvent()) {
                // Board events only set the shared newsClass flag to 1, and nothing is saved.
                ClassmateApplication.newsClass.set(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lfe;
    }


    /**
     * Always writes name, and adds a data object only when userId, accMask or subject is given;
     * null and -1 mean absent. Example: ("x", "u1", 3, null, null) gives name x with data
     * {userId:u1, accessMask:3}.
     */
    public static String generateServiceEvent(String name, String userId, int accMask, String subject, String time) {
        JSONObject argsObj = new JSONObject();
        try {
            if (userId != null || accMask != -1 || subject != null) {
                JSONObject dataObj = new JSONObject();
                if (userId != null) {
                    dataObj.put("userId", userId);
                }
                if (accMask != -1) {
                    dataObj.put("accessMask", accMask);
                }
                if (subject != null) {
                    dataObj.put("subject", subject);
                    // date is written only together with subject, and a null time leaves the date
                    // key out.
                    dataObj.put("date", time);
                }
                argsObj.put("data", dataObj);
            }
            argsObj.put("name", name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return argsObj.toString();
    }

    public static String generateServiceEvent(String name) {
        return generateServiceEvent(name, null, -1, null, null);
    }

    public static String generateServiceEvent(String name, String userId) {
        return generateServiceEvent(name, userId, -1, null, null);
    }
    public static String generateServiceEventDZGDZ(String name, String subject, String time) {
        return generateServiceEvent(name, null, -1, subject, time);
    }

    /**
     * The typing event puts the chat id and the pair id into data under the fixed name typing; a
     * null chat throws NullPointerException, which is not caught here.
     */
    public static String generateTyping(Chat chat) {
        JSONObject argsObj = new JSONObject();
        try {
            JSONObject dataObj = new JSONObject();
            dataObj.put("chat_id", chat.id);
            dataObj.put("receiver", chat.pairId);
            argsObj.put("data", dataObj);
            argsObj.put("name", "typing");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return argsObj.toString();
    }

}

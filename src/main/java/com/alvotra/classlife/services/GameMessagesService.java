/*
 * Turns a game's stored status and ending reason into a MessageType, then turns that MessageType
 * into localized notice text that names the sender. The result of getDirection can go straight
 * into setMatchedBody together with the game order. Order 1 selects the hangmang strings and every
 * other order the xo strings.
 */
package com.alvotra.classlife.services;

import android.content.Context;

import com.alvotra.classlife.R;
import com.alvotra.classlife.entities.GameReason;
import com.alvotra.classlife.entities.GameStatus;
import com.alvotra.classlife.entities.MessageType;

public class GameMessagesService {

    /**
     * In each case senderName fills the chosen resource's format placeholder through
     * String.format; gameOrder 1 takes the first resource and any other value, 0 or 2 included,
     * takes the second.
     */
    public static String setMatchedBody(Context con, String senderName, int gameOrder, MessageType gameDirection) {
        String inviteText;
        switch (gameDirection) {
            case INV_RECEIVE:
                inviteText = gameOrder == 1 ? String.format(con.getString(R.string.call_to_hangmang_ring), senderName) : String
                        .format(con.getString(R.string.call_to_xo_ring), senderName);
                break;
            case INV_DECLINED:
                inviteText = gameOrder == 1 ? String.format(con.getString(R.string.rejected_hangmang_ring), senderName) : String
                        .format(con.getString(R.string.rejected_xo_ring), senderName);
                break;
            case INV_ACCEPTED:
                inviteText = gameOrder == 1 ? String.format(con.getString(R.string.accepted_hangmang_ring), senderName) : String
                        .format(con.getString(R.string.accepted_xo_ring), senderName);
                break;
            case INV_CANCELED:
                inviteText = gameOrder == 1 ? String.format(con.getString(R.string.pair_canceled_ring), senderName) : String
                        .format(con.getString(R.string.pair_canceled_xo_ring), senderName);
                break;
            case INV_YOU_ACCEPTED:
                inviteText = gameOrder == 1 ? String.format(con.getString(R.string.you_accepted_hangmang_ring), senderName) : String
                        .format(con.getString(R.string.you_accepted_xo_ring), senderName);
                break;
            case INV_YOU_DECLINED:
                inviteText = gameOrder == 1 ? String.format(con.getString(R.string.you_declined_ring), senderName) : String
                        .format(con.getString(R.string.you_declined_ring_xo), senderName);
                break;
            // INV_YOU_CANCELED uses the same two resources as INV_YOU_DECLINED, so both produce
            // identical text.
            case INV_YOU_CANCELED:
                inviteText = gameOrder == 1 ? String.format(con.getString(R.string.you_declined_ring), senderName) : String
                        .format(con.getString(R.string.you_declined_ring_xo), senderName);
                break;
            // GAME_FINISHED is also what getDirection returns for statuses or reasons it does not
            // map explicitly.
            case GAME_FINISHED:
                inviteText = gameOrder==1 ? String.format(con.getString(R.string.reson_undef_to_hm), senderName) : String.format(con.getString(R.string.reson_undef_to_xo), senderName);
                break;
            // Remaining MessageType values get a fixed error string without the sender name; a
            // null gameDirection throws NullPointerException at the switch.
            default:
                inviteText = con.getString(R.string.error_unexpected_game);
                break;
        }

        return inviteText;
    }

    /**
     * statusGame and reason are enum ordinals; iAmOne only chooses between the you-variant and the
     * other-side variant for declined and canceled games.
     */
    public static MessageType getDirection(int statusGame, boolean iAmOne, int reason) {
        // values()[statusGame] throws ArrayIndexOutOfBoundsException for an ordinal outside
        // GameStatus and relies on the stored integers following the enum's declaration order.
        GameStatus gs = GameStatus.values()[statusGame];
        MessageType giff;
        switch (gs) {
            case PENDING:
                giff = MessageType.INV_RECEIVE;
                break;
            case STARTED:
                giff = MessageType.INV_YOU_ACCEPTED;
                break;
            case FINISHED:
                // reason is only indexed for FINISHED games, so its value is ignored for every
                // other status.
                GameReason gr = GameReason.values()[reason];
                switch (gr) {
                    case DECLINED:
                        // Example: FINISHED, DECLINED, iAmOne true gives INV_YOU_DECLINED, which
                        // setMatchedBody renders with you_declined_ring for order 1.
                        giff = iAmOne ? MessageType.INV_YOU_DECLINED : MessageType.INV_DECLINED;
                        break;
                    case CANCELED:
                        giff = iAmOne ? MessageType.INV_YOU_CANCELED : MessageType.INV_CANCELED;
                        break;
                    case COMPLETED:
                        // A completed game maps to the same type as a started one.
                        giff = MessageType.INV_YOU_ACCEPTED;
                        break;
                    default:
                        giff = MessageType.GAME_FINISHED;
                        break;
                }
                break;
            default:
                giff = MessageType.GAME_FINISHED;
                break;
        }
        return giff;
    }
}

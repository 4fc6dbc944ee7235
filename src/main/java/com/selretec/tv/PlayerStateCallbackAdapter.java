/*
 * Translates numeric controller states into FCI_TV message codes for the static IPlayer.callback.
 * States 7 and 10 also clear player.recording, and state 5 updates the counting duration before it
 * notifies. States 9 and 12 both send MSG_START_REC_NOTIFY. State 13 and any other unlisted state
 * are ignored.
 */
package com.selretec.tv;

class PlayerStateCallbackAdapter implements Controller.PlayersStateCallback {

    final IPlayer player;

    PlayerStateCallbackAdapter(IPlayer instance) {
        this.player = instance;
    }

    @Override
    public void playerCallback(int state) {
        Logger.logInfo(IPlayer.logTag, "playerCallback = " + state);
        switch (state) {
        case 5:
            if (IPlayer.callback != null) {
                // The duration update runs only when a callback is registered.
                player.updateCountingDuration();
                IPlayer.callback.IPlayerCb(FCI_TV.MSG_FIRST_VIDEO_START);
            }
            break;

        case 6:
            if (IPlayer.callback != null) {
                IPlayer.callback.IPlayerCb(FCI_TV.MSG_LOW_BUFFER);
            }
            break;

        case 7:
            // recording is cleared before the null check, so it changes even when no listener is
            // set.
            player.recording = false;
            if (IPlayer.callback != null) {
                IPlayer.callback.IPlayerCb(FCI_TV.MSG_RECORDING_FILE_SIZE_ERROR);
            }
            break;

        case 8:
            if (IPlayer.callback != null) {
                IPlayer.callback.IPlayerCb(FCI_TV.MSG_NOT_READY_VIDEO_DECODER);
            }
            break;

        case 9:
            if (IPlayer.callback != null) {
                IPlayer.callback.IPlayerCb(FCI_TV.MSG_START_REC_NOTIFY);
            }
            break;

        case 10:
            player.recording = false;
            if (IPlayer.callback != null) {
                IPlayer.callback.IPlayerCb(FCI_TV.MSG_UNSUPPORT_REC_NOTIFY);
            }
            break;

        case 11:
            if (IPlayer.callback != null) {
                IPlayer.callback.IPlayerCb(FCI_TV.MSG_NOT_SUPPORT_VIDEO_RESOLUTION);
            }
            break;

        // Sends the same message as state 9.
        case 12:
            if (IPlayer.callback != null) {
                IPlayer.callback.IPlayerCb(FCI_TV.MSG_START_REC_NOTIFY);
            }
            break;

        case 14:
            if (IPlayer.callback != null) {
                IPlayer.callback.IPlayerCb(FCI_TV.MSG_TS_INVALID_REC_NOTIFY);
            }
            break;

        case 15:
            if (IPlayer.callback != null) {
                IPlayer.callback.IPlayerCb(FCI_TV.MSG_TS_VALID_REC_NOTIFY);
            }
            break;

        default:
            break;
        }

    }
}

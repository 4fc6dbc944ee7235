/*
 * Forwards player state codes to the static FCI_TV.callback. The nine listed codes pass through as
 * Cb(state, 0, 0, null, null), other codes are dropped, and nothing happens while no callback is
 * set.
 */
package com.selretec.tv;

class FciTvPlayerCallback implements IPlayer.IPlayerCallback {
    final FCI_TV owner;

    FciTvPlayerCallback(FCI_TV instance) {
        owner = instance;
    }

    @Override
    public void IPlayerCb(int state) {
        if (FCI_TV.callback == null) {
            return;
        }

        switch (state) {
            case FCI_TV.MSG_UNSUPPORT_REC_NOTIFY:
            case FCI_TV.MSG_RECORDING_FILE_SIZE_ERROR:
            case FCI_TV.MSG_LOW_BUFFER:
            case FCI_TV.MSG_FIRST_VIDEO_START:
            case FCI_TV.MSG_NOT_READY_VIDEO_DECODER:
            case FCI_TV.MSG_NOT_SUPPORT_VIDEO_RESOLUTION:
            case FCI_TV.MSG_START_REC_NOTIFY:    // fall through
            case FCI_TV.MSG_TS_INVALID_REC_NOTIFY:
            case FCI_TV.MSG_TS_VALID_REC_NOTIFY:
                FCI_TV.callback.Cb(state, 0, 0, null, null);
                break;
        }

    }
}

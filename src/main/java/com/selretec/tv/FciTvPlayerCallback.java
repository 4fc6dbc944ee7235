package com.selretec.tv;

class FciTvPlayerCallback implements IPlayer.IPlayerCallback {
    final FCI_TV owner;

    FciTvPlayerCallback(FCI_TV instance) {
        owner = instance;
    }

    /**
     * Does nothing when no callback is set. Only the listed states are forwarded, with zero ints
     * and null objects. All other states are dropped.
     */
    @Override
    public void IPlayerCb(int state) {
        if (FCI_TV.callback == null) {
            return;
        }

        switch (state) {
            case 11:
            case 2:
            case 1:
            case 0:
            case 9:
            case 19:
            case 10:    // fall through
            case 22:
            case 23:
                FCI_TV.callback.Cb(state, 0, 0, null, null);
                break;
        }

    }
}

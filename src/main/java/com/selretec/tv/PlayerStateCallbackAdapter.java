package com.selretec.tv;

class PlayerStateCallbackAdapter implements Controller.PlayersStateCallback {

    final IPlayer player;

    PlayerStateCallbackAdapter(IPlayer instance) {
        this.player = instance;
    }

    /**
     * Maps Controller states to IPlayer codes: 5→0, 6→1, 7→2, 8→9, 9 and 12→10, 10→11, 11→19,
     * 14→22, 15→23. Any other state is ignored.
     */
    @Override
    public void playerCallback(int state) {
        Logger.logInfo(IPlayer.logTag, "playerCallback = " + state);
        switch (state) {
        case 5:
            if (IPlayer.callback != null) {
                // The duration is updated before the listener hears code 0.
                player.updateCountingDuration();
                IPlayer.callback.IPlayerCb(0);
            }
            break;

        case 6:
            if (IPlayer.callback != null) {
                IPlayer.callback.IPlayerCb(1);
            }
            break;

        case 7:
            // recording is cleared before the callback, so the listener sees it already off.
            player.recording = false;
            if (IPlayer.callback != null) {
                IPlayer.callback.IPlayerCb(2);
            }
            break;

        case 8:
            if (IPlayer.callback != null) {
                IPlayer.callback.IPlayerCb(9);
            }
            break;

        case 9:
            if (IPlayer.callback != null) {
                IPlayer.callback.IPlayerCb(10);
            }
            break;

        case 10:
            player.recording = false;
            if (IPlayer.callback != null) {
                IPlayer.callback.IPlayerCb(11);
            }
            break;

        case 11:
            if (IPlayer.callback != null) {
                IPlayer.callback.IPlayerCb(19);
            }
            break;

        case 12:
            if (IPlayer.callback != null) {
                IPlayer.callback.IPlayerCb(10);
            }
            break;

        case 14:
            if (IPlayer.callback != null) {
                IPlayer.callback.IPlayerCb(22);
            }
            break;

        case 15:
            if (IPlayer.callback != null) {
                IPlayer.callback.IPlayerCb(23);
            }
            break;

        default:
            break;
        }

    }
}

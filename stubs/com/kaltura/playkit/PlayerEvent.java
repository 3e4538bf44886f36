/*
 * Stand-in for the Kaltura SDK's player events, not the real SDK: one class per event, and a
 * type token per event for KalturaPlayer.addListener.
 */
package com.kaltura.playkit;

/**
 * Events here only hold the values their constructors get, and the Class tokens are the keys
 * KalturaPlayer.addListener in these stubs files listeners under.
 */
public class PlayerEvent {

    public interface Listener<E extends PlayerEvent> {
        void onEvent(E event);
    }

    public static final Class<StateChanged> stateChanged = StateChanged.class;
    public static final Class<Play> play = Play.class;
    public static final Class<Pause> pause = Pause.class;
    public static final Class<PlayheadUpdated> playheadUpdated = PlayheadUpdated.class;
    public static final Class<DurationChanged> durationChanged = DurationChanged.class;
    public static final Class<Ended> ended = Ended.class;
    public static final Class<Error> error = Error.class;

    public static class StateChanged extends PlayerEvent {
        public final PlayerState newState;

        public StateChanged(PlayerState newState) {
            this.newState = newState;
        }
    }

    public static class Play extends PlayerEvent {
    }

    public static class Pause extends PlayerEvent {
    }

    public static class PlayheadUpdated extends PlayerEvent {
        public final long position;
        public final long bufferPosition;
        public final long duration;

        public PlayheadUpdated(long position, long bufferPosition, long duration) {
            this.position = position;
            this.bufferPosition = bufferPosition;
            this.duration = duration;
        }
    }

    public static class DurationChanged extends PlayerEvent {
        public final long duration;

        public DurationChanged(long duration) {
            this.duration = duration;
        }
    }

    public static class Ended extends PlayerEvent {
    }

    public static class Error extends PlayerEvent {
        public final PKError error;

        public Error(PKError error) {
            this.error = error;
        }
    }
}

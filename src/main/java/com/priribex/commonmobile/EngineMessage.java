/*
 * Carries an event code from a fixed set plus optional arguments.
 */
package com.priribex.commonmobile;

public class EngineMessage
{
    Object[] args;
    EventCode type;

    public enum EventCode
    {
        NOTHING, UNAUTHORIZED_APP, WRONG_ENGINE_STATE, EMPTY_QUEUE, AUDIO_FOCUS_NOT_RECEIVED, END_OF_QUEUE, OBJECT_PASS, ERROR, DEVICE_OFF_LINE, TRACK_NOT_OPENED,
        ONLINE_SERVICE_CONNECTING, ONLINE_SERVICE_CONNECTED, RECORDING_STARTED, RECORDING_STOPPED
    }

    /**
     * A call with only a type resolves to this constructor rather than the varargs one, so args
     * stays null instead of being an empty array.
     */
    EngineMessage(EventCode type)
    {
        this.type = type;
        this.args = null;
    }

    EngineMessage(EventCode type, Object... args)
    {
        this.type = type;
        this.args = args;
    }
}

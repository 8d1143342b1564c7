/*
 * Asserts how ErrorConverter.convert picks a code. A server code such as 1793 is returned as is.
 * With 0, an Audio engine code is mapped (NOT_JOINED to 260, NO_RECORDING_DEVICE to 1027). An
 * unknown engine code, or a Video component, falls back to 1.
 */
package com.belrazo.meetsdk.util;

import static org.junit.Assert.assertEquals;

import com.belrazo.audio.AudioErrorCode;
import com.belrazo.meetsdk.MxSession;

import org.junit.Test;

public class ErrorConverterTest {

    @Test
    public void aServerCodeWinsElseTheAudioEngineCodeIsMapped() {
        assertEquals(1793, ErrorConverter.convert(MxSession.ComponentType.Audio, 1793, AudioErrorCode.NOT_JOINED.getValue()).getErrorCode());
        assertEquals(260, ErrorConverter.convert(MxSession.ComponentType.Audio, 0, AudioErrorCode.NOT_JOINED.getValue()).getErrorCode());
        assertEquals(1027, ErrorConverter.convert(MxSession.ComponentType.Audio, 0, AudioErrorCode.NO_RECORDING_DEVICE.getValue()).getErrorCode());
        assertEquals(1, ErrorConverter.convert(MxSession.ComponentType.Audio, 0, 42).getErrorCode());
        assertEquals(1, ErrorConverter.convert(MxSession.ComponentType.Video, 0, AudioErrorCode.NOT_JOINED.getValue()).getErrorCode());
    }
}

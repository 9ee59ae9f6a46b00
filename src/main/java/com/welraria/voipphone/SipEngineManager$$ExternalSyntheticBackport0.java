/*
 * Declares an empty final class in the voipphone package, with no members or behaviour.
 */
package com.welraria.voipphone;

public final class SipEngineManager$$ExternalSyntheticBackport0 {
}

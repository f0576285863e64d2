/*
 * Enumerates two callback kinds, one for VPN state and one for VPN network.
 */
package com.ixrotra.vpn2018.callback;

public enum CallbackType {
    VPN_STATE,
    VPN_NETWORK
}

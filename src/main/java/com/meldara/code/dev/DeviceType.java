/*
 * Names the device models; GNSSDevice.getDefualtDevice takes one to choose a board and ports.
 */
package com.meldara.code.dev;

public enum DeviceType {
    QpadX3, QpadX3R, QpadX3I, QpadX3T, QpadX3T2D, QpadX3P, QpadX3DM, QpadX3SM, QpadX3CM,
    QpadX3TD, QpadX3RTD, QpadX3ITD, QpadX3TTD, QpadX3T2DTD, QpadX3CMTD, QpadX3DMTD,
    QpadX3HRTD, QpadX3HITD, QpadX3HTTD, QpadX3HT2DTD
}

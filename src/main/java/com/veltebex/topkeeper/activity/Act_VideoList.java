package com.veltebex.topkeeper.activity;

/**
 * The menu's video devices: the account's video door stations, as Act_BlackList lists them.
 */
public class Act_VideoList extends Act_BlackList {
}

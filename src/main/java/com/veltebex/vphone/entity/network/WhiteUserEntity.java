/*
 * Holds an account name and its in_white_list integer flag.
 */
package com.veltebex.vphone.entity.network;

public class WhiteUserEntity {
    public String account;
    public int in_white_list;
}

/*
 * Holds one fixed base address string as a shared constant.
 */
package net.garvoto.aiisreturdelete.util;

public class Const {

    public static final String SERVER = "http://192.168.88.231/scanus";

}

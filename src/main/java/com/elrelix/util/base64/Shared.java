package com.elrelix.util.base64;

/**
 * This class consists exclusively of static member variables, which are shared
 * by the Base64-Encoding/-Decoding classes.
 */

class Shared {

    // The BASE64 character set
    static String chars =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    // The padding character
    static char pad = '=';
}

package cn.norrovia.utils;

import android.util.Base64;

import java.nio.charset.Charset;

public class ULDataCodec {

    // the rank server decodes the update payload from Base64 of its UTF-8 text
    public static String encode(String data) {
        return Base64.encodeToString(data.getBytes(Charset.forName("utf-8")), Base64.NO_WRAP);
    }
}

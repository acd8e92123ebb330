// Stand-in for the WeChat SDK's SendAuth (not served by any registry): the sign-in request the app fills.
package com.tencent.mm.sdk.modelmsg;

public class SendAuth {

    public static class Req {
        public String scope;
        public String state;
    }
}

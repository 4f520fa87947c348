/*
 * Plain holder filled by the parser; errorCode stays -1 on success, and tracker lists stay null
 * when empty.
 */
package com.zalteza.zapr.bannersdk.net;

import java.util.ArrayList;

/**
 * Represents the Banner Ad response
 */
public class BannerAdResponse {

    public int errorCode = -1;
    public String errorDesc;

    public String id;
    public String adm;
    public String crid;

    public ArrayList<String> impressionTrackers;
    public ArrayList<String> clickTrackers;


}

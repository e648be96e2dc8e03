/*
 * Stand-in for the Hub client library's ORS list response.
 */
package com.quanotro.sif.message.mrm;

import java.util.ArrayList;

public class GetOrsListResponse {

    private final ArrayList orsList;

    public GetOrsListResponse(ArrayList orsList) {
        this.orsList = orsList;
    }

    public ArrayList getOrsList() {
        return orsList;
    }
}

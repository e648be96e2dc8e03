/*
 * Stand-in for the Hub client library's description of one ORS.
 */
package com.quanotro.sif.message.metadata;

public class MetaDataOrs {

    private final String orsId;

    public MetaDataOrs(String orsId) {
        this.orsId = orsId;
    }

    public String getOrsId() {
        return orsId;
    }
}

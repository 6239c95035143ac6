package com.obbenor.ui.web.platform.controller;

/**
 * The Group element of a controller: whether its mashup refs run as one aggregated call, and
 * where.
 */
public class SCUIXAPIControllerGroupObj {

    private boolean aggregator;

    private String endPoint;

    public boolean isAggregator() {
        return aggregator;
    }

    public void setAggregator(boolean aggregator) {
        this.aggregator = aggregator;
    }

    public void setEndPoint(String endPoint) {
        this.endPoint = endPoint;
    }
}

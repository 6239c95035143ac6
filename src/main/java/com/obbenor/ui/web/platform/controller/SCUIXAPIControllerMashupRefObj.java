/*
 * Holds the attributes of one MashupRef, all as strings, and orders refs for execution by parsing
 * callSequence only when two refs are compared. A tie, including two refs without a usable
 * sequence, compares as equal, so a stable sort such as Collections.sort keeps those refs in their
 * list order.
 */
package com.obbenor.ui.web.platform.controller;

/**
 * One MashupRef of a controller. Refs sort by their numeric callSequence; a missing or
 * non-numeric sequence sorts last.
 */
public class SCUIXAPIControllerMashupRefObj implements Comparable<SCUIXAPIControllerMashupRefObj> {

    private String mashupRefId;

    private String mashupId;

    private String permissionId;

    private String callSequence;

    private String endPoint;

    private String paginationStrategy;

    private String pageSize;

    private String pageSizeType;

    public int compareTo(SCUIXAPIControllerMashupRefObj other) {
        // Integer.compare is used rather than subtraction, so MAX_VALUE compared against a
        // negative sequence cannot overflow.
        return Integer.compare(sequenceOf(callSequence), sequenceOf(other.callSequence));
    }

    /**
     * Parses the trimmed sequence. A null sequence raises NullPointerException and text such as
     * "first" raises NumberFormatException; both are caught and map to Integer.MAX_VALUE. Sorting
     * "10", " 2", null and "1" gives "1", " 2", "10", null, which is numeric order and not text
     * order.
     */
    private static int sequenceOf(String callSequence) {
        try {
            return Integer.parseInt(callSequence.trim());
        } catch (RuntimeException e) {
            return Integer.MAX_VALUE;
        }
    }

    public String getMashupRefId() {
        return mashupRefId;
    }

    public void setMashupRefId(String mashupRefId) {
        this.mashupRefId = mashupRefId;
    }

    public String getMashupId() {
        return mashupId;
    }

    public void setMashupId(String mashupId) {
        this.mashupId = mashupId;
    }

    public void setPermissionId(String permissionId) {
        this.permissionId = permissionId;
    }

    public void setCallSequence(String callSequence) {
        this.callSequence = callSequence;
    }

    public void setEndPoint(String endPoint) {
        this.endPoint = endPoint;
    }

    public String getPaginationStrategy() {
        return paginationStrategy;
    }

    public void setPaginationStrategy(String paginationStrategy) {
        this.paginationStrategy = paginationStrategy;
    }

    public String getPageSize() {
        return pageSize;
    }

    public void setPageSize(String pageSize) {
        this.pageSize = pageSize;
    }

    public String getPageSizeType() {
        return pageSizeType;
    }

    public void setPageSizeType(String pageSizeType) {
        this.pageSizeType = pageSizeType;
    }
}

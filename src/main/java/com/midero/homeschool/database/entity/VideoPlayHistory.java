package com.midero.homeschool.database.entity;

/**
 * One row of the video play history: a key (product id, or "str_" + type) and its content.
 */
public class VideoPlayHistory {
    private String productId;
    private String content;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}

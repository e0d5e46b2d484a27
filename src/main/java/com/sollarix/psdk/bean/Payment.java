/*
 * Mutable holder for one purchase: game order id, product id, name and description, ratio, an
 * integer price, channel info and a game extension string. It is filled by the constructor or the
 * setters. The shared pay flow reads every field except description and ratio to build the order
 * request. It then overwrites orderId, and sometimes productId and channelInfo, with values from
 * the server.
 */
package com.sollarix.psdk.bean;

public class Payment {

    private String orderId;

    private String productId;

    private String productName;

    private String productDesc;

    private int ratio;

    /**
     * Sent unchanged as "amount" in the order request; no unit or ratio conversion is applied
     * here.
     */
    private int productPrice;

    /**
     * Neither constructor sets this; it starts as null and the pay flow sends null as an empty
     * string.
     */
    private String channelInfo;

    /**
     * Optional; the pay flow adds it as "extra" only when it is non-empty.
     */
    private String ext;

    public Payment(String orderId, String productId, String productName, String productDesc, int ratio, int productPrice, String ext) {
        this.orderId = orderId;
        this.productId = productId;
        this.productName = productName;
        this.productDesc = productDesc;
        this.ratio = ratio;
        this.productPrice = productPrice;
        this.ext = ext;
    }

    /**
     * Leaves strings null and ints zero; pay reads these fields without checks, so set them before
     * paying.
     */
    public Payment() {
    }

    /**
     * @return 渠道商自定义参数
     */
    public String getChannelInfo(){
        return channelInfo;
    }

    /**
     * @return 游戏自定扩展参数
     */
    public String getExt() {
        return ext;
    }

    /**
     * @return 游戏订单号
     */
    public String getOrderId() {
        return orderId;
    }

    /**
     * @return 商品描述
     */
    public String getProductDesc() {
        return productDesc;
    }

    /**
     * @return 商品ID
     */
    public String getProductId() {
        return productId;
    }

    /**
     * @return 商品名称
     */
    public String getProductName() {
        return productName;
    }

    /**
     * @return 商品金额
     */
    public int getProductPrice() {
        return productPrice;
    }

    /**
     * @return 汇率
     */
    public int getRatio() {
        return ratio;
    }

    public void setChannelInfo(String channelInfo){
        this.channelInfo = channelInfo;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setProductDesc(String productDesc) {
        this.productDesc = productDesc;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setProductPrice(int productPrice) {
        this.productPrice = productPrice;
    }

    public void setRatio(int ratio) {
        this.ratio = ratio;
    }

    /**
     * String concatenation prints null fields as the text null.
     */
    @Override
    public String toString() {
        return "Payment{" +
                "orderId='" + orderId + '\'' +
                ", productId='" + productId + '\'' +
                ", productName='" + productName + '\'' +
                ", productDesc='" + productDesc + '\'' +
                ", ratio=" + ratio +
                ", productPrice=" + productPrice +
                ", channelInfo='" + channelInfo + '\'' +
                ", ext='" + ext + '\'' +
                '}';
    }
}

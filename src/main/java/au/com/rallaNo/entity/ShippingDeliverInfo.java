/*
 * Holds six shipping and rate values behind plain getters and setters. Every value is a String and
 * none is parsed or checked, so a cost or length stays in whatever text form the caller supplies.
 */
package au.com.rallaNo.entity;

public class ShippingDeliverInfo {

    private String shippingType;
    private String shippingLength;
    private String shippingCost;
    private String rateMethod;
    private String ratePrice;
    private String rateValue;


    public String getShippingType() {
        return shippingType;
    }

    public void setShippingType(String shippingType) {
        this.shippingType = shippingType;
    }

    public String getShippingLength() {
        return shippingLength;
    }

    public void setShippingLength(String shippingLength) {
        this.shippingLength = shippingLength;
    }

    public String getShippingCost() {
        return shippingCost;
    }

    public void setShippingCost(String shippingCost) {
        this.shippingCost = shippingCost;
    }

    public String getRateMethod() {
        return rateMethod;
    }

    public void setRateMethod(String rateMethod) {
        this.rateMethod = rateMethod;
    }

    public String getRatePrice() {
        return ratePrice;
    }

    public void setRatePrice(String ratePrice) {
        this.ratePrice = ratePrice;
    }

    public String getRateValue() {
        return rateValue;
    }

    public void setRateValue(String rateValue) {
        this.rateValue = rateValue;
    }

    /**
     * Lists every field in declaration order inside single quotes. A field never set prints as
     * 'null' through string concatenation, for example ShippingDeliverInfo{shippingType='null',
     * ...}.
     */
    @Override
    public String toString() {
        return "ShippingDeliverInfo{" +
                "shippingType='" + shippingType + '\'' +
                ", shippingLength='" + shippingLength + '\'' +
                ", shippingCost='" + shippingCost + '\'' +
                ", rateMethod='" + rateMethod + '\'' +
                ", ratePrice='" + ratePrice + '\'' +
                ", rateValue='" + rateValue + '\'' +
                '}';
    }
}

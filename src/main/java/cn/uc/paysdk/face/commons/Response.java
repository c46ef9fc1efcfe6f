/*
 * Immutable value holding the trade id that a payment success reports.
 */
package cn.uc.paysdk.face.commons;

public class Response {

    private final String tradeId;

    public Response(String tradeId) {
        this.tradeId = tradeId;
    }

    public String getTradeId() {
        return tradeId;
    }
}

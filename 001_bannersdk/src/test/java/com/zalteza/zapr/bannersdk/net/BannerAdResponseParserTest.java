/*
 * Tests how BannerAdResponseParser turns a raw bid response body into a BannerAdResponse, through
 * a GenericHttpResponse that holds only the JSON. The checks cover no-bid codes, an empty ad and a
 * missing id.
 */
package com.zalteza.zapr.bannersdk.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zalteza.zapr.basesdk.net.GenericHttpResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BannerAdResponseParserTest {

    private static BannerAdResponse parse(String json) {
        GenericHttpResponse response = new GenericHttpResponse();
        response.responseData = json;
        return BannerAdResponseParser.parserBannerAdResponse(response);
    }

    @Test
    public void noBidReasonsMapToSdkCodes() {
        // Each pair is a no-bid reason and the SDK error code expected for it. Reasons not in the
        // table, such as 9, fall back to 1000, the same code as reason 0.
        int[][] cases = {{0, 1000}, {1, 1007}, {2, 1009}, {3, 1001}, {9, 1000}};
        for (int[] c : cases) {
            assertEquals(c[1], parse("{\"id\":\"r\",\"nbr\":" + c[0] + "}").errorCode);
        }
        assertEquals(1011, parse("{\"id\":\"r\",\"nbr\":-1}").errorCode);
        assertEquals(1011, parse("{\"id\":\"r\",\"adm\":\"\"}").errorCode);
        // A response without an id cannot be parsed at all and gives null instead of an error
        // code.
        assertNull(parse("{\"adm\":\"x\"}"));
        // The adm markup is URL-decoded, so %3C becomes < and + becomes a space.
        assertEquals("<b>a b</b>", parse("{\"id\":\"r\",\"adm\":\"%3Cb%3Ea+b%3C%2Fb%3E\"}").adm);
    }
}

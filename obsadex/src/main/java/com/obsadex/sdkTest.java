/*
 * Sends one text prediction request through PredictClient and prints the result, the request's
 * stat and the risk level category. textTest configures the client, builds a request with a small
 * data map, calls predict, and maps the risk level onto pass, review, reject or unknown. A
 * PredictException is caught and its request id, code and message are printed. main runs textTest
 * once.
 */
package com.obsadex;

import com.obsadex.sentry.PredictClient;
import com.obsadex.sentry.PredictException;
import com.obsadex.sentry.PredictRequest;
import com.obsadex.sentry.PredictResult;

import java.util.HashMap;
import java.util.Map;

public class sdkTest {

	public void textTest() throws Exception {
		
		//step 1: create PredictClient
		PredictClient client = new PredictClient();
		// The endpoint can be overridden with the sdkTest.url system property; otherwise the
		// built-in default is used.
		client.setUrl(System.getProperty("sdkTest.url", "https://api.fengkongcloud.com/SaasServiceManager/v1/saas/anti_fraud"));
		client.setAppKey("testApp").setAccessKey("YOUR_ACCESS_KEY")
				.setSecretKey("YOUR_SECRET_KEY");
		
		// The loop body runs count times, here once; raising count repeats the whole request cycle
		// with the same client.
		int count = 1;
		for (int i=0; i<count; i++) {
			
			Long time1 = 0l;
			
			//step 2: create request
			PredictRequest request = null;
			PredictResult result = null;
			try {
				time1 = System.currentTimeMillis();
				request = new PredictRequest();
				Map<String, Object> data = new HashMap<>();
			    // The map mixes a null value and an integer, so the request carries both kinds of
			    // entry.
			    data.put("text", null);
				data.put("text1", 123);

				request.setServiceId(PredictClient.POST_TEXT).setTokenId("testToken").setData(data);
				
				
				// step 3: get predict results
				result = client.predict(request);
				System.out.println(result.toString() + " " + request.getStat().toString());
				Long time2 = System.currentTimeMillis();
				Long spentTime = time2 - time1;
		
				// step 4: do something with PredictResult
				if (PredictClient.PASS.equals(result.getRiskLevel())) {
					System.out.println("pass");
				} else if (PredictClient.REVIEW.equals(result.getRiskLevel())) {
					System.out.println("review");
				} else if (PredictClient.REJECT.equals(result.getRiskLevel())) {
					System.out.println("reject");
				} else {
					System.out.println("unknown risk level");
				}
			}
			
			
			
			catch (PredictException e) {
				// handle exceptions
				System.out.println("exception request id:" + e.getRequestId());
				System.out.println("exception code:" + e.getCode());
				System.out.println("exception message:" + e.getMessage());
			}
		}

	}

	
    public static void main(String[] args) throws Exception {
    	
    	sdkTest text = new sdkTest();   	
        text.textTest();  	
    }
}

/* Stand-in for the Facebook SDK 3's Response (com.facebook): nothing of it is read. */
package com.facebook;

public class Response {
	Response() {
	}
}

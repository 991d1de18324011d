// Stand-in for the Facebook SDK (a sign-in service, not served): see README.
package com.facebook;

/**
 * No error or result here, unlike the SDK's Response.
 */
public class Response {
}

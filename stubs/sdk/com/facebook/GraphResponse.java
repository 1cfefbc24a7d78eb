// Stand-in for the Facebook Android SDK (an outside sign-in, app-events and like service that can't be had here).
package com.facebook;

public class GraphResponse {
}

package com.apptimize;

/**
 * Options handed to the API client; the client only hands them back
 */
public class ApptimizeOptions {
}

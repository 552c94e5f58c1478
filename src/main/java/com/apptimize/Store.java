package com.apptimize;

/**
 * Store handed to the API client; the client only hands it back
 */
public class Store {
}

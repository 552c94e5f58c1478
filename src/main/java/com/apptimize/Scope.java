package com.apptimize;

/**
 * Keeps scoped values apart: each instance holds its own values in the data store
 */
public class Scope {
}

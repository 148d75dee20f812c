/*
 * Lets callers tell a missing network apart from a failed server answer.
 */
package dk.daltario.stp.statistics.io;

/**
 * Why a statistics request failed: the server gave no usable answer, or the phone had no network.
 */
public enum RequestErrorType {
    ServerError,
    NoInternetConnection
}

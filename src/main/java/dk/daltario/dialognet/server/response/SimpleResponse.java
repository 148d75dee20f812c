/*
 * Response class with no fields or methods of its own.
 */
package dk.daltario.dialognet.server.response;

public class SimpleResponse {
}

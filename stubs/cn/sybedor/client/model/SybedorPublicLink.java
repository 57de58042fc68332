// Stand-in for the cn.sybedor client's public share link (the SDK is not served); the local drive makes none.
package cn.sybedor.client.model;

public class SybedorPublicLink {
}

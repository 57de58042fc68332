// Stand-in for the cn.sybedor client's account info (the SDK is not served).
package cn.sybedor.client.model;

public class SybedorUser {
	public long quota_used;
}

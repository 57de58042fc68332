// Stand-in for the cn.sybedor client's file metadata (the SDK is not served).
package cn.sybedor.client.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SybedorFile {
	public String name;
	/** "folder" or "file". */
	public String type;
	public long size;
	public Date modify_time;
	public List<SybedorFile> files = new ArrayList<SybedorFile>();
}

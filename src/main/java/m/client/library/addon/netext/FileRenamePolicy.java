package m.client.library.addon.netext;

import java.io.File;

public class FileRenamePolicy {
	/** f itself when no such file exists, else the first free name(1).ext, name(2).ext, ... in its folder. */
	public File rename(File f) {
		if (!f.exists()) {
			return f;
		}
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String ext = dot > 0 ? name.substring(dot) : "";
		File renamed = f;
		for (int i = 1; renamed.exists(); i++) {
			renamed = new File(f.getParentFile(), base + "(" + i + ")" + ext);
		}
		return renamed;
	}
}

package assembler.sjasm;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps SjAsm pages to offsets in the output file. Pages lie one after
 * another in the file.
 */
public class SjasmPageMap {

	private final List<int[]> pages = new ArrayList<int[]>();  // {file offset, size}

	private int size = 0x4000;

	private int end;

	/**
	 * Add a page.
	 *
	 * @param	size	page size, -1 for the size of the previous page (4000h for the first)
	 * @param	overlap	if &gt;= 0, the page starts this many bytes before the previous page ends
	 */
	public void addPage (int size, int overlap) {
		if (size != -1) {
			this.size = size;
		}
		int start = overlap >= 0 ? end - overlap : end;
		pages.add(new int[] {start, this.size});
		end = start + this.size;
	}

	public void addPages (int count, int size, int overlap) {
		for (int i = 0; i < count; i++) {
			addPage(size, overlap);
		}
	}

	/**
	 * Return the file offset of <tt>address</tt> in <tt>page</tt>; the address
	 * itself if that page is not defined.
	 */
	public int resolveAddress (int page, int address) {
		if (page >= pages.size()) {
			return address;
		}
		int[] p = pages.get(page);
		return p[0] + address % p[1];
	}
}

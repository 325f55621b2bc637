// Stand-in for a datatransport event: the fields MethodDispatcher reads.
package p0;

import java.util.List;
import java.util.Map;

public class i_2 {
    public String a;
    public Integer b;
    public m c;
    public long d;
    public long e;
    public Map f;
    public Integer g;
    public String h;
    public byte[] i;
    public byte[] j;
    public List k;
    public String l;
}

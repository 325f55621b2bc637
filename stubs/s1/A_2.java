// Stand-in for the datatransport metrics report builder: the fields MethodDispatcher.apply fills.
package s1;

public class A_2 {
    public Object j;
    public Object k;
    public Object l;
    public Object m;
}

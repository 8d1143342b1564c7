// Stand-in for the relocated commons-lang3 name the code imports: hands on to
// org.apache.commons.lang3.StringEscapeUtils.
package ext.org.apache.commons.lang3;

@SuppressWarnings("deprecation")
public class StringEscapeUtils extends org.apache.commons.lang3.StringEscapeUtils {
}

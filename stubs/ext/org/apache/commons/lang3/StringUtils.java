// Stand-in for the relocated commons-lang3 name the code imports: hands on to
// org.apache.commons.lang3.StringUtils.
package ext.org.apache.commons.lang3;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
}

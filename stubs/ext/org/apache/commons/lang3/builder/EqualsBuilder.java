// Stand-in for the relocated commons-lang3 name the code imports: hands on to
// org.apache.commons.lang3.builder.EqualsBuilder.
package ext.org.apache.commons.lang3.builder;

public class EqualsBuilder extends org.apache.commons.lang3.builder.EqualsBuilder {
}

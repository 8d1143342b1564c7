// Stand-in for the relocated commons-lang3 name the code imports: hands on to
// org.apache.commons.lang3.builder.HashCodeBuilder.
package ext.org.apache.commons.lang3.builder;

public class HashCodeBuilder extends org.apache.commons.lang3.builder.HashCodeBuilder {
    public HashCodeBuilder(int initialOddNumber, int multiplierOddNumber) {
        super(initialOddNumber, multiplierOddNumber);
    }
}

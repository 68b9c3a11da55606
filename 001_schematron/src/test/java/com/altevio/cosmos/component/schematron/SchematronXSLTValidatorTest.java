/*
 * Tests of SchematronXSLTValidator on small Schematron schemas given as strings. They cover the
 * message format for failing asserts and firing reports, refusal of a schema that is not well
 * formed, and the choice of the first matching rule in a pattern. They also cover namespace
 * prefixes bound in the schema and whether external entities reach the validated text.
 */
package com.altevio.cosmos.component.schematron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;

import javax.xml.transform.stream.StreamSource;

import org.junit.Test;

/**
 * The validator behind the licence check, with the meta stylesheet shipped
 * on the class path.
 */
public class SchematronXSLTValidatorTest
{
  /**
   * One rule on order elements: the assert fails when id is missing, and the report fires when
   * there are more than two items.
   */
  private static final String ORDERS =
      "<sch:schema xmlns:sch='http://www.ascc.net/xml/schematron'>" +
      " <sch:pattern name='Orders'>" +
      "  <sch:rule context='order'>" +
      "   <sch:assert test='@id'>An order needs an id.</sch:assert>" +
      "   <sch:report test='count(item) &gt; 2'>Too many items.</sch:report>" +
      "  </sch:rule>" +
      " </sch:pattern>" +
      "</sch:schema>";

  private static SchematronXSLTValidator validator(String schema)
    throws ValidationException
  {
    return SchematronXSLTValidator.getInstance(new StreamSource(new StringReader(schema)));
  }

  private static boolean validate(SchematronXSLTValidator val, String document)
    throws ValidationException
  {
    return val.validate(new StreamSource(new StringReader(document)));
  }

  @Test
  public void documentThatPassesGivesNoOutput()
    throws Exception
  {
    SchematronXSLTValidator val = validator(ORDERS);
    assertTrue(validate(val, "<order id='1'><item>text</item></order>"));
    // A passing document leaves the last message empty rather than null.
    assertEquals("", val.getLastValidationMessage());
  }

  @Test
  public void failingAssertAndFiringReportAreReported()
    throws Exception
  {
    SchematronXSLTValidator val = validator(ORDERS);
    assertFalse(validate(val, "<order><item/></order>"));
    // Each message line is "In pattern ", the pattern name, ": ", the text and a newline.
    assertEquals("In pattern Orders: An order needs an id.\n", val.getLastValidationMessage());
    // The same validator is reused, and the message holds only the last run's output: here just
    // the report, since the id is present.
    assertFalse(validate(val, "<order id='1'><item/><item/><item/></order>"));
    assertEquals("In pattern Orders: Too many items.\n", val.getLastValidationMessage());
  }

  @Test(expected = ValidationException.class)
  public void schemaThatIsNotWellFormedIsRefused()
    throws Exception
  {
    // getInstance already fails on the unclosed pattern, before any document is validated.
    validator("<sch:schema xmlns:sch='http://www.ascc.net/xml/schematron'><sch:pattern>");
  }

  @Test
  public void onlyTheFirstMatchingRuleOfAPatternFires()
    throws Exception
  {
    SchematronXSLTValidator val = validator(
        "<sch:schema xmlns:sch='http://www.ascc.net/xml/schematron'>" +
        " <sch:pattern name='Items'>" +
        "  <sch:rule context='item[@special]'><sch:report test='true()'>special</sch:report></sch:rule>" +
        "  <sch:rule context='item'><sch:report test='true()'>plain</sch:report></sch:rule>" +
        " </sch:pattern>" +
        "</sch:schema>");
    assertFalse(validate(val, "<order><item special='y'/><item/></order>"));
    // The special item matches both rules but gets only the first one's report, while the plain
    // item matches only the second.
    assertEquals("In pattern Items: special\nIn pattern Items: plain\n", val.getLastValidationMessage());
  }

  @Test
  public void schemaNamespacesServeTheExpressions()
    throws Exception
  {
    SchematronXSLTValidator val = validator(
        "<sch:schema xmlns:sch='http://www.ascc.net/xml/schematron' xmlns:p='urn:parts'>" +
        " <sch:pattern name='Parts'>" +
        "  <sch:rule context='p:part'><sch:assert test='p:name'>A part needs a name.</sch:assert></sch:rule>" +
        " </sch:pattern>" +
        "</sch:schema>");
    assertTrue(validate(val, "<q:part xmlns:q='urn:parts'><q:name/></q:part>"));
    // An unprefixed part is in no namespace, so the p:part rule never applies and the document
    // passes.
    assertTrue(validate(val, "<part><other/></part>"));
    // The default namespace puts part into urn:parts, so the rule applies and the missing name
    // fails it.
    assertFalse(validate(val, "<part xmlns='urn:parts'><other/></part>"));
  }

  @Test
  public void externalEntitiesAreNotRead()
    throws Exception
  {
    File secret = File.createTempFile("secret", ".txt");
    secret.deleteOnExit();
    Files.write(secret.toPath(), "secret".getBytes("UTF-8"));
    SchematronXSLTValidator val = validator(
        "<sch:schema xmlns:sch='http://www.ascc.net/xml/schematron'>" +
        " <sch:pattern name='Leak'>" +
        "  <sch:rule context='doc'><sch:report test=\"contains(., 'secret')\">read</sch:report></sch:rule>" +
        " </sch:pattern>" +
        "</sch:schema>");
    // The report fires on any doc whose text contains 'secret', so a passing result shows the
    // file's content was not put in place of &x;.
    assertTrue(validate(val,
        "<!DOCTYPE doc [<!ENTITY x SYSTEM '" + secret.toURI() + "'>]><doc>&x;</doc>"));
  }
}

<?xml version="1.0" encoding="UTF-8"?>
<!--
  Turns a Schematron schema into an XSLT stylesheet that validates documents
  against it. The generated stylesheet writes text only: a line
  "In pattern <name>: <message>" for each assert that fails and each report
  that fires. Each pattern walks the document's elements in a mode of its own,
  where only the first rule whose context matches a node fires.
-->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:axsl="http://www.w3.org/1999/XSL/TransformAlias"
    xmlns:sch="http://www.ascc.net/xml/schematron">

  <xsl:namespace-alias stylesheet-prefix="axsl" result-prefix="xsl"/>
  <xsl:output method="xml" indent="yes"/>

  <xsl:template match="/sch:schema">
    <axsl:stylesheet version="1.0">
      <!-- The schema's namespace declarations serve the XPath expressions. -->
      <xsl:copy-of select="namespace::*[name() != 'xml']"/>
      <axsl:output method="text"/>
      <axsl:template match="/">
        <xsl:for-each select="sch:pattern">
          <axsl:apply-templates select="/" mode="M{position()}"/>
        </xsl:for-each>
      </axsl:template>
      <xsl:apply-templates select="sch:pattern"/>
    </axsl:stylesheet>
  </xsl:template>

  <xsl:template match="sch:pattern">
    <xsl:variable name="mode" select="concat('M', position())"/>
    <xsl:for-each select="sch:rule">
      <!-- Earlier rules get the higher priority, so they win. -->
      <axsl:template match="{@context}" mode="{$mode}" priority="{1000 - position()}">
        <xsl:apply-templates select="sch:assert | sch:report"/>
        <axsl:apply-templates select="*" mode="{$mode}"/>
      </axsl:template>
    </xsl:for-each>
    <axsl:template match="*" mode="{$mode}" priority="-1">
      <axsl:apply-templates select="*" mode="{$mode}"/>
    </axsl:template>
  </xsl:template>

  <xsl:template match="sch:assert">
    <axsl:if test="not({@test})">
      <xsl:call-template name="message"/>
    </axsl:if>
  </xsl:template>

  <xsl:template match="sch:report">
    <axsl:if test="{@test}">
      <xsl:call-template name="message"/>
    </axsl:if>
  </xsl:template>

  <xsl:template name="message">
    <axsl:text>In pattern <xsl:value-of select="../../@name"/>: <xsl:value-of select="normalize-space(.)"/><xsl:text>&#10;</xsl:text></axsl:text>
  </xsl:template>
</xsl:stylesheet>

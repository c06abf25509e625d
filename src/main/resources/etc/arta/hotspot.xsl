<?xml version="1.0" encoding="ISO-8859-1"?>
<!-- Shows any saved page as nested lists: each element's name, its attributes, its text and its children. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html"/>
  <xsl:template match="/">
    <html>
      <head><title>ZVRobot snapshot</title></head>
      <body><ul><xsl:apply-templates select="*"/></ul></body>
    </html>
  </xsl:template>
  <xsl:template match="*">
    <li>
      <b><xsl:value-of select="name()"/></b>
      <xsl:for-each select="@*"><xsl:text> </xsl:text><i><xsl:value-of select="name()"/>=<xsl:value-of select="."/></i></xsl:for-each>
      <xsl:if test="normalize-space(text())">: <xsl:value-of select="normalize-space(text())"/></xsl:if>
      <xsl:if test="*"><ul><xsl:apply-templates select="*"/></ul></xsl:if>
    </li>
  </xsl:template>
</xsl:stylesheet>

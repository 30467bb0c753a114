<?xml version="1.0" encoding="UTF-8"?>
<!--
  Styles the organization's own favicon (SVG) with the colour of its theme: the icon is copied as
  it is, over a rounded square filled with the "background-color" parameter.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns="http://www.w3.org/2000/svg" xmlns:svg="http://www.w3.org/2000/svg"
                exclude-result-prefixes="svg">

  <xsl:param name="background-color" select="'hsl(205, 98.9%, 37.1%)'"/>

  <xsl:template match="/svg:svg">
    <xsl:copy>
      <xsl:copy-of select="@*"/>
      <rect width="100%" height="100%" rx="15%" fill="{$background-color}"/>
      <xsl:apply-templates select="node()"/>
    </xsl:copy>
  </xsl:template>

  <xsl:template match="@*|node()">
    <xsl:copy>
      <xsl:apply-templates select="@*|node()"/>
    </xsl:copy>
  </xsl:template>

</xsl:stylesheet>

<?xml version="1.0" encoding="UTF-8"?>
<!-- Renders an examan document (ExamanSystem) as an HTML report: per rack, its identity, one
     table of the properties of each component, and the discovery messages. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" indent="yes"/>
  <xsl:template match="/examanSystem">
    <html><head><title>Examan report</title></head><body>
      <xsl:for-each select="Racks">
        <h1>Rack <xsl:value-of select="@id"/> <xsl:value-of select="MachineName"/></h1>
        <p>System type: <xsl:value-of select="@systemType"/>, discovered from: <xsl:value-of select="DiscoveredFrom"/></p>
        <xsl:for-each select="Components/*">
          <h2><xsl:value-of select="name()"/></h2>
          <table border="1">
            <xsl:for-each select="Properties/Property">
              <tr><td><xsl:value-of select="@NAME"/></td><td><xsl:value-of select="@VALUE"/></td></tr>
            </xsl:for-each>
          </table>
        </xsl:for-each>
        <h2>Messages</h2>
        <table border="1">
          <tr><th>Level</th><th>Code</th><th>Problem</th><th>Solution</th></tr>
          <xsl:for-each select="Messages">
            <tr><td><xsl:value-of select="Level"/></td><td><xsl:value-of select="Code"/></td>
              <td><xsl:value-of select="Problem"/></td><td><xsl:value-of select="Solution"/></td></tr>
          </xsl:for-each>
        </table>
      </xsl:for-each>
    </body></html>
  </xsl:template>
</xsl:stylesheet>

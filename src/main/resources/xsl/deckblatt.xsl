<?xml version="1.0" encoding="UTF-8"?>
<!-- Preview of the cover sheet (XmlProfile deckblatt). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
	xmlns:mzs="http://reference.e-government.gv.at/namespace/valrito10/app2mzs#"
	xmlns:p="http://reference.e-government.gv.at/namespace/persondata/20020228#">
	<xsl:template match="/mzs:DeliveryInformation">
		<html><body>
			<h1>Delivery <xsl:value-of select="mzs:MetaInformation/mzs:MZSDeliveryID"/></h1>
			<p>From: <xsl:value-of select="mzs:Sender/mzs:Organisation/p:FullName"/></p>
			<p>To: <xsl:value-of select="mzs:Receiver//p:GivenName"/><xsl:text> </xsl:text><xsl:value-of select="mzs:Receiver//p:FamilyName"/><xsl:value-of select="mzs:Receiver//p:FullName"/></p>
			<p>Date: <xsl:value-of select="mzs:MetaInformation/mzs:Date"/></p>
			<ul><xsl:for-each select="mzs:Attachments/mzs:FileName"><li><xsl:value-of select="."/></li></xsl:for-each></ul>
		</body></html>
	</xsl:template>
</xsl:stylesheet>

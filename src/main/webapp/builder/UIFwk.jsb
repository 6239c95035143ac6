<?xml version="1.0" encoding="UTF-8"?>
<project name="UIFwk">
    <target name="scuiPlat">
        <include name="/platform/js/scuiPlat.js"/>
    </target>
    <target name="scuiPlatPlatExtLiterals">
        <include name="/platform/js/scuiPlatExtLiterals.js"/>
    </target>
</project>

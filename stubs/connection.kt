// Stand-in for Play services' connection result (served only as .aar).
package connection

class ConnectionOutcome

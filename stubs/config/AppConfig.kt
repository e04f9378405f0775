// Stand-in for a library's shared configuration type.
package config

class AppConfig

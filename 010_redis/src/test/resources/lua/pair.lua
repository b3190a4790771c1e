return cjson.encode({ARGV[1], ARGV[2]})

placeholder engine model Toyota_GT86

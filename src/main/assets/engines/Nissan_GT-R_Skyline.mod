placeholder engine model Nissan_GT-R_Skyline

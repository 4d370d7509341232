placeholder engine model Nissan_370z
